CREATE TABLE IF NOT EXISTS offline_cash_row (
    id              BIGINT PRIMARY KEY,
    tenant_id       BIGINT,
    terminal_no     VARCHAR(64),
    idempotency_key VARCHAR(128),
    amount_yuan     DECIMAL(12, 2),
    biz_date        DATE,
    created_at      TIMESTAMP
);
