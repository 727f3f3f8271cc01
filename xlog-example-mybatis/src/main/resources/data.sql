insert into t_invoice(id, created_at, invoice_code, invoice_no, invoice_date, invoice_amount, invoice_tax, invoice_amount_tax)
values (1, '2023-01-17 09:30:00', '000000000001', '00000001', '20230117', 100.00, 13.00, 113.00),
       (2, '2023-01-18 21:59:00', '000000000001', '00000002', '20230118', 200.00, 26.00, 226.00);
