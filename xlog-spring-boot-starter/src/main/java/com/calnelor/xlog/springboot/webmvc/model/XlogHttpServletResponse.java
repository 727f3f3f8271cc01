/*
 * Wraps a servlet response so that bytes written through getOutputStream or getWriter reach the
 * client and are also copied into one in-memory buffer. The output stream is built on first use
 * and cached. The writer is layered over that same stream, so both paths feed the same copy.
 * getBody flushes the writer before reading, so characters it still buffers are counted.
 */
package com.calnelor.xlog.springboot.webmvc.model;

import com.calnelor.xlog.core.utils.ExceptionUtil;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Everything written to the response goes on to the client and is also kept, so the body can be
 * logged after the chain completes.
 */
public class XlogHttpServletResponse extends HttpServletResponseWrapper {

    private final ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();

    private ServletOutputStream outputStream;

    private PrintWriter writer;

    public XlogHttpServletResponse(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Built once and reused, so repeated calls and the writer all share one stream instead of
        // stacking new wrappers.
        if (outputStream == null) {
            final ServletOutputStream original = super.getOutputStream();
            outputStream = new ServletOutputStream() {
                @Override
                public boolean isReady() {
                    return original.isReady();
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    original.setWriteListener(writeListener);
                }

                @Override
                public void write(int b) throws IOException {
                    // The client write comes first. If it throws, the byte is not kept, so the
                    // copy never holds bytes the client was not sent.
                    original.write(b);
                    bodyStream.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    original.write(b, off, len);
                    bodyStream.write(b, off, len);
                }

                @Override
                public void flush() throws IOException {
                    original.flush();
                }

                // Only the original is closed; bodyStream stays readable for logging afterwards.
                @Override
                public void close() throws IOException {
                    original.close();
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // Characters are encoded with the response's declared charset and then pass through
            // the copying stream.
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), Charset.forName(getCharacterEncoding())));
        }
        return writer;
    }

    @Override
    public void flushBuffer() throws IOException {
        if (writer != null) {
            // The writer holds characters in its own buffer; flushing it pushes them through the
            // copy before the container flushes.
            writer.flush();
        }
        super.flushBuffer();
    }

    /**
     * Decoded as UTF-8 whatever charset the response declares.
     */
    public String getBody() {
        try {
            if (writer != null) {
                // Without this flush, a body written only through getWriter could still sit in the
                // writer and read as empty.
                writer.flush();
            }
            return new String(bodyStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return "获取响应报文体时异常: " + ExceptionUtil.toDesc(e);
        }
    }

    /**
     * Length in bytes, not characters.
     */
    public int getBodySize() {
        // Characters still buffered in the writer are not counted until getBody or flushBuffer has
        // flushed it.
        return bodyStream.size();
    }
}
