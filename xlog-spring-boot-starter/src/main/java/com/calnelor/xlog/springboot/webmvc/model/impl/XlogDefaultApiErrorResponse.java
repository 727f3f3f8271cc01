/*
 * A mutable holder pairing a serialized error body with the HTTP status to send, with getters,
 * setters, equals and toString generated by Lombok's @Data.
 */
package com.calnelor.xlog.springboot.webmvc.model.impl;

import com.calnelor.xlog.springboot.webmvc.model.XlogApiErrorResponse;

import jakarta.servlet.http.HttpServletResponse;

import lombok.Data;

@Data
public class XlogDefaultApiErrorResponse implements XlogApiErrorResponse {

  private String responseBody;
  /**
   * Stays 500 unless a caller sets another status code.
   */
  private int httpStatusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
}
