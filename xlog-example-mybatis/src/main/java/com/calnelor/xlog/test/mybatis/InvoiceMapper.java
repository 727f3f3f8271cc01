/*
 * Declares MyBatis statements on t_invoice that the controller calls. Parameters reach the SQL in
 * several shapes: named @Param values, one bean whose properties are read directly, an indexed
 * list element, a table name spliced in with ${...}, and a BatchParameter-wrapped list. Update and
 * insert methods return the row count MyBatis reports.
 */
package com.calnelor.xlog.test.mybatis;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import net.drarano.mybatis.batch.BatchParameter;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface InvoiceMapper {

    /**
     * The quoted '?' and '''' are literal result columns placed before t.*. Only #{id} becomes a
     * bind parameter, because a question mark inside a SQL string literal is not a placeholder.
     */
    @Select("select '?' as disturbance, '''', t.* from t_invoice as t where id = #{id}")
    Invoice getInvoiceById(Long id);

    @Select("select * from t_invoice where invoice_code = #{invoiceCode} and invoice_no = #{invoiceNo}")
    Invoice getInvoiceByCodeNo(@Param("invoiceCode") String invoiceCode,
                               @Param("invoiceNo") String invoiceNo);

    /**
     * With a single unannotated bean argument, #{invoiceCode} and #{invoiceNo} resolve to that
     * object's properties.
     */
    @Select("select * from t_invoice where invoice_code = #{invoiceCode} and invoice_no = #{invoiceNo}")
    Invoice getInvoiceByInvoice(Invoice invoice);

    @Select("select * from t_invoice where created_at <= #{createdAt}")
    List<Invoice> getInvoiceListByCreatedAtLte(@Param("createdAt") Date createdAt);

    /**
     * Without an annotation, MyBatis finds this statement by the interface's qualified name plus
     * the method name.
     */
    List<Invoice> getInvoiceListByIds(@Param("ids") List<Long> ids);

    List<Invoice> getInvoiceListByInvoiceIds(@Param("invoices") List<Invoice> invoices);

    /**
     * #{invoiceList[0].id} reads the id of the list's first element, so the list must not be
     * empty.
     */
    @Select("select * from t_invoice where id = #{invoiceList[0].id}")
    Invoice getInvoiceByInvoiceListOfFirstInvoiceId(@Param("invoiceList") List<Invoice> invoiceList);

    /**
     * ${tableName} is pasted into the SQL text before the statement is prepared, while #{id} and
     * #{invoiceAmount} are bound as parameters. The call returns 0 when no row has that id.
     */
    @Update("update ${tableName} set invoice_amount = #{invoiceAmount} where id = #{id}")
    int updateAmountById(@Param("id") Long id, @Param("invoiceAmount") BigDecimal invoiceAmount, @Param("tableName") String tableName);


    @Insert("insert into t_invoice(id, created_at, invoice_code, invoice_no, invoice_date, invoice_amount, invoice_tax, invoice_amount_tax)\n" +
            "values (#{id}, #{createdAt}, #{invoiceCode}, #{invoiceNo}, #{invoiceDate}, #{invoiceAmount}, #{invoiceTax}, #{invoiceAmountTax})")
    int insertInvoiceByFields(@Param("id") Long id,
                              @Param("createdAt") Date createdAt,
                              @Param("invoiceCode") String invoiceCode,
                              @Param("invoiceNo") String invoiceNo,
                              @Param("invoiceDate") String invoiceDate,
                              @Param("invoiceAmount") BigDecimal invoiceAmount,
                              @Param("invoiceTax") BigDecimal invoiceTax,
                              @Param("invoiceAmountTax") BigDecimal invoiceAmountTax);

    @Insert("insert into t_invoice(id, created_at, invoice_code, invoice_no, invoice_date, invoice_amount, invoice_tax, invoice_amount_tax)\n" +
            "values (#{id}, #{createdAt}, #{invoiceCode}, #{invoiceNo}, #{invoiceDate}, #{invoiceAmount}, #{invoiceTax}, #{invoiceAmountTax})")
    int insertInvoiceByInvoice(Invoice invoice);


    /**
     * The SQL names single-row properties just like insertInvoiceByInvoice. The BatchParameter
     * wrapper is the only thing that sets this call apart.
     */
    @Insert("insert into t_invoice(id, created_at, invoice_code, invoice_no, invoice_date, invoice_amount, invoice_tax, invoice_amount_tax)\n" +
            "values (#{id}, #{createdAt}, #{invoiceCode}, #{invoiceNo}, #{invoiceDate}, #{invoiceAmount}, #{invoiceTax}, #{invoiceAmountTax})")
    int batchInsertInvoiceByInvoiceList(BatchParameter<Invoice> invoiceList);
}
