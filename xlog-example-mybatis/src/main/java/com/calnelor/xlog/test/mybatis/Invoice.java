package com.calnelor.xlog.test.mybatis;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * One row of t_invoice; the snake_case columns map to these fields (map-underscore-to-camel-case).
 */
@Data
public class Invoice {
    private Long id;
    private Date createdAt;
    private String invoiceCode;
    private String invoiceNo;
    /**
     * yyyyMMdd text, e.g. 20230118.
     */
    private String invoiceDate;
    private BigDecimal invoiceAmount;
    private BigDecimal invoiceTax;
    private BigDecimal invoiceAmountTax;
}
