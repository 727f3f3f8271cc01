/*
 * Wraps a request so its body can be read by the application and still be logged afterwards. The
 * constructor copies the body once into a byte buffer. Form-urlencoded bodies are rebuilt from the
 * parameter map, other bodies are copied from the input stream, and multipart bodies are not
 * copied. getInputStream then serves a fresh stream over that buffer on each call, while getBody
 * and getBodySize expose the same copy for logging.
 */
package com.calnelor.xlog.springboot.webmvc.model;

import com.calnelor.xlog.core.utils.ExceptionUtil;
import com.calnelor.xlog.core.utils.IOUtil;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class XlogHttpServletRequest extends HttpServletRequestWrapper {

    /**
     * Holds the copied body, or an error description if copying failed. It stays empty for
     * multipart requests.
     */
    private final ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();

    /**
     * Byte count of the buffered copy. It stays 0 for multipart requests.
     */
    private int bodySize;

    private String contentType;

    public XlogHttpServletRequest(HttpServletRequest request) {
        super(request);
        try {
            contentType = request.getContentType();
            if (contentType != null && contentType.startsWith("multipart")){
                // multipart bodies are not copied; reads go to the wrapped request
            } else if (contentType != null
                    && contentType.contains("x-www-form-urlencoded")){
                // Under the Servlet parameter rules, the rebuilt text can also include
                // query-string parameters, not only fields from the body.
                byte[] bodyBytes = calcFormBody(request).getBytes(StandardCharsets.UTF_8);
                bodyStream.write(bodyBytes);
                bodySize = bodyBytes.length;
            } else {
                // The count returned by IOUtil.copy is taken as the body size.
                bodySize = IOUtil.copy(request.getInputStream(), bodyStream, new byte[4096]);
            }
        } catch (Throwable e) {
            // On any failure the buffer holds the error text, so the application reads that text
            // from getInputStream instead of the body.
            e.printStackTrace();
            String exceptionDesc = "复制请求报文体时异常: " + ExceptionUtil.toDesc(e);
            byte[] exceptionDescBytes = exceptionDesc.getBytes(StandardCharsets.UTF_8);
            bodyStream.write(exceptionDescBytes, 0, exceptionDescBytes.length);
            bodySize = exceptionDescBytes.length;
        }
    }

    @Override
    @SneakyThrows
    public ServletInputStream getInputStream() {
        if (contentType != null && contentType.startsWith("multipart")){
            return super.getInputStream();
        } else {
            // Each call takes a new snapshot of the buffer, so every caller starts reading at the
            // first byte.
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bodyStream.toByteArray());

            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    return byteArrayInputStream.available() == 0;
                }

                @Override
                public boolean isReady() {
                    // Reports not ready once the buffer is used up, matching isFinished.
                    return byteArrayInputStream.available() > 0;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                }

                @Override
                public int read() throws IOException {
                    return byteArrayInputStream.read();
                }
            };
        }
    }

    /**
     * getHeader yields only the first value of a name, so repeated headers keep just one value
     * here.
     */
    public Map<String, String> getHeaderMap() {
        Map<String, String> result = new HashMap<>();
        Enumeration<String> headerNames = getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headName = headerNames.nextElement();
            result.put(headName, getHeader(headName));
        }
        return result;
    }

    /**
     * Always decodes as UTF-8, whatever charset the request declared.
     */
    public String getBody() {
        try {
            return new String(bodyStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return "获取请求报文体时异常: " + ExceptionUtil.toDesc(e);
        }
    }

    public int getBodySize() {
        return bodySize;
    }

    /**
     * Returns the request that was wrapped, bypassing this wrapper's buffered body.
     */
    public HttpServletRequest getOriginalRequest() {
        return (HttpServletRequest) super.getRequest();
    }

    /**
     * Parameters a=[1,2] and b=["x y"] give "a=1&a=2&b=x+y". Keys are not encoded, pair order
     * follows the map's iteration, and any error logs a warning and yields "".
     */
    private String calcFormBody(HttpServletRequest request){
        try {
            List<String> result = new ArrayList<>();
            for (Map.Entry<String, String[]> parameterEntry : request.getParameterMap().entrySet()) {
                String key = parameterEntry.getKey();
                String[] values = parameterEntry.getValue();
                for (String value : values) {
                    result.add(key + "=" + URLEncoder.encode(value, "utf8"));
                }
            }
            return StringUtils.join(result, "&");
        } catch (Exception ex){
            log.warn("calcFormBody error", ex);
        }
        return "";
    }

}
