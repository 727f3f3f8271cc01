/*
 * Exposes REST endpoints under /test-mybatis that drive each InvoiceMapper statement and return
 * JSON text or row counts. In the GET query endpoint, whichever parameters are present choose one
 * lookup path, and some paths pass one query's result into the next. PUT changes an amount with a
 * fixed table name, and the two POST endpoints insert hard-coded invoices, one at a time or in a
 * batch. The only state the controller holds is the injected mapper.
 */
package com.calnelor.xlog.test.mybatis;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import net.drarano.mybatis.batch.BatchParameter;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/test-mybatis")
public class MyBatisController {

    @Autowired
    private InvoiceMapper invoiceMapper;

    @GetMapping("/invoices/{id}")
    public String getInvoiceById(@PathVariable("id") Long id) {
        return JSON.toJSONString(invoiceMapper.getInvoiceById(id));
    }

    @SneakyThrows
    @GetMapping("/invoices")
    public String getInvoiceByCondition(@RequestParam(name = "ids", required = false) String ids,
                                        @RequestParam(name = "invoiceCode", required = false) String invoiceCode,
                                        @RequestParam(name = "invoiceNo", required = false) String invoiceNo,
                                        @RequestParam(name = "createdAtLte", required = false) String createdAtLte) {
        // The branches are checked in order: ids wins over invoiceCode plus invoiceNo, which wins
        // over createdAtLte. Any single parameter of the code/number pair alone falls through.
        if (ids != null) {
            // "3,5" becomes [3L, 5L]. Long::new does not trim whitespace, so "3, 5" throws
            // NumberFormatException on " 5".
            List<Long> idList = Arrays.stream(ids.split(",")).map(Long::new).collect(Collectors.toList());
            List<Invoice> invoiceList = invoiceMapper.getInvoiceListByIds(idList);

            // The rows just fetched are passed back in as the invoices parameter, so this second
            // query is driven by their ids.
            List<Invoice> invoiceList2 = invoiceMapper.getInvoiceListByInvoiceIds(invoiceList);

            // If no id matched, invoiceList is empty: there is no first invoice to look up.
            Invoice invoice = invoiceList.isEmpty() ? null : invoiceMapper.getInvoiceByInvoiceListOfFirstInvoiceId(invoiceList);
            return JSON.toJSONString(invoiceList) + "\n" + JSON.toJSONString(invoiceList2) + "\n" + JSON.toJSONString(invoice);
        } else if (invoiceCode != null && invoiceNo != null) {
            Invoice invoice = invoiceMapper.getInvoiceByCodeNo(invoiceCode, invoiceNo);
            // This re-runs the same code/number lookup, this time reading the values from the
            // fetched Invoice's properties instead of from @Param arguments.
            Invoice invoice2 = invoiceMapper.getInvoiceByInvoice(invoice);
            return JSON.toJSONString(invoice) + "\n" + JSON.toJSONString(invoice2);
        } else if (createdAtLte != null) {
            // A date-only value parses to midnight, so rows created later that same day fail
            // created_at <= and are left out. @SneakyThrows lets the checked ParseException escape
            // undeclared.
            return JSON.toJSONString(invoiceMapper.getInvoiceListByCreatedAtLte(DateUtils.parseDate(createdAtLte, "yyyy-MM-dd")));
        } else {
            return "nothing";
        }
    }

    @PutMapping("/invoices/{id}")
    public String modifyInvoiceAmountById(@PathVariable("id") Long id, @RequestParam("invoiceAmount") BigDecimal invoiceAmount) {
        // Returns the affected-row count as text, so "0" means no invoice had that id.
        return invoiceMapper.updateAmountById(id, invoiceAmount, "t_invoice") + "";
    }

    @SneakyThrows
    @PostMapping("/invoices")
    public String createInvoice() {
        // One Invoice object is reused for both inserts. The second insert keeps createdAt,
        // invoiceCode and invoiceDate from the first.
        Invoice invoice = new Invoice();
        invoice.setId(3L);
        invoice.setCreatedAt(DateUtils.parseDate("2023-01-18 21:59:00", "yyyy-MM-dd HH:mm:ss"));
        invoice.setInvoiceCode("000000000001");
        invoice.setInvoiceNo("00000003");
        invoice.setInvoiceDate("20230118");
        invoice.setInvoiceAmount(new BigDecimal("111.01"));
        invoice.setInvoiceTax(new BigDecimal("12.03"));
        // In each row, amount plus tax equals invoiceAmountTax: 111.01 + 12.03 = 123.04, and later
        // 101.01 + 15.06 = 116.07.
        invoice.setInvoiceAmountTax(new BigDecimal("123.04"));

        // This insert runs before the setters below change the object, so it stores row 3's
        // values.
        int count1 = invoiceMapper.insertInvoiceByInvoice(invoice);

        invoice.setId(4L);
        invoice.setInvoiceNo("00000004");
        invoice.setInvoiceAmount(new BigDecimal("101.01"));
        invoice.setInvoiceTax(new BigDecimal("15.06"));
        invoice.setInvoiceAmountTax(new BigDecimal("116.07"));
        // The same values go in as separate @Param arguments, which exercises the field-by-field
        // insert.
        int count2 = invoiceMapper.insertInvoiceByFields(invoice.getId(), invoice.getCreatedAt(), invoice.getInvoiceCode(), invoice.getInvoiceNo(), invoice.getInvoiceDate(), invoice.getInvoiceAmount(), invoice.getInvoiceTax(),invoice.getInvoiceAmountTax());

        // The result is "2" when each insert reports one row.
        return (count1 + count2) + "";
    }

    @SneakyThrows
    @PostMapping("/invoices/batch")
    public String batchCreateInvoice() {
        Invoice invoice1 = new Invoice();
        invoice1.setId(5L);
        invoice1.setCreatedAt(DateUtils.parseDate("2023-01-18 21:59:00", "yyyy-MM-dd HH:mm:ss"));
        invoice1.setInvoiceCode("000000000001");
        invoice1.setInvoiceNo("00000005");
        invoice1.setInvoiceDate("20230118");
        invoice1.setInvoiceAmount(new BigDecimal("111.01"));
        invoice1.setInvoiceTax(new BigDecimal("12.03"));
        invoice1.setInvoiceAmountTax(new BigDecimal("123.04"));

        Invoice invoice2 = new Invoice();
        invoice2.setId(6L);
        invoice2.setCreatedAt(DateUtils.parseDate("2023-01-18 21:59:00", "yyyy-MM-dd HH:mm:ss"));
        invoice2.setInvoiceCode("000000000001");
        invoice2.setInvoiceNo("00000006");
        invoice2.setInvoiceDate("20230118");
        invoice2.setInvoiceAmount(new BigDecimal("101.01"));
        invoice2.setInvoiceTax(new BigDecimal("15.06"));
        invoice2.setInvoiceAmountTax(new BigDecimal("116.07"));
        // Lists.newArrayList builds a mutable list for BatchParameter.wrap. The mapper's row count
        // is ignored, and the endpoint answers "ok" whenever no exception is thrown.
        invoiceMapper.batchInsertInvoiceByInvoiceList(BatchParameter.wrap(Lists.newArrayList(invoice1, invoice2)));
        return "ok";
    }
}
