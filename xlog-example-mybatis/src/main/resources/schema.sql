create table t_invoice
(
    id                 bigint primary key,
    created_at         timestamp      not null,
    invoice_code       varchar(12)    not null,
    invoice_no         varchar(8)     not null,
    invoice_date       varchar(8)     not null,
    invoice_amount     decimal(18, 2) not null,
    invoice_tax        decimal(18, 2) not null,
    invoice_amount_tax decimal(18, 2) not null
);
