/*
 * Records offline cash receipts per terminal, refusing them while the local license is blocked and
 * enforcing a daily count and amount ceiling. accept is the single entry point. It checks
 * LocalLicense first, then returns any row already stored for the terminal and idempotency key,
 * then checks the amount against the current date's rows before inserting. The method is
 * synchronized, so within one instance the read-then-insert sequence cannot interleave.
 */
package com.telnelin.runtime.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telnelin.common.support.BizException;
import com.telnelin.runtime.entity.OfflineCashRow;
import com.telnelin.runtime.mapper.OfflineCashMapper;
import com.telnelin.runtime.support.LocalLicense;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 离线暂存收款：有额度、幂等。
 * 每终端每日累计次数/金额有上限，超额拒绝；同 (terminal, idem) 幂等返回原记录。
 * 授权锁定或只读时禁止新增。
 */
@Service
public class OfflineCashService {

    private final OfflineCashMapper mapper;
    private final LocalLicense license;
    private final int maxCount;
    /**
     * Built from an int property, so the daily ceiling is in whole yuan.
     */
    private final BigDecimal maxAmount;

    public OfflineCashService(OfflineCashMapper mapper, LocalLicense license,
                              @Value("${telnelin.runtime.offline-cash-max-count:50}") int maxCount,
                              @Value("${telnelin.runtime.offline-cash-max-amount-yuan:5000}") int maxAmount) {
        this.mapper = mapper;
        this.license = license;
        this.maxCount = maxCount;
        this.maxAmount = BigDecimal.valueOf(maxAmount);
    }

    public synchronized OfflineCashRow accept(String terminal, String idem, BigDecimal amount) {
        // 授权锁定/只读时一律禁止新增暂存
        if (license.blocked()) {
            throw new BizException(6036, "授权锁定优先于离线宽限，禁止暂存收款");
        }
        // 幂等：同键直接返回原记录（重放不重复入账）
        OfflineCashRow exist = mapper.selectOne(new LambdaQueryWrapper<OfflineCashRow>()
                .eq(OfflineCashRow::getTerminalNo, terminal)
                .eq(OfflineCashRow::getIdempotencyKey, idem));
        // A replay returns the earlier row as stored, even if the new amount differs, and skips
        // the negative-amount check.
        if (exist != null) return exist;
        if (amount.signum() < 0) {
            throw new BizException(1001, "收款金额不能为负数");
        }
        LocalDate day = LocalDate.now();
        List<OfflineCashRow> today = mapper.selectList(new LambdaQueryWrapper<OfflineCashRow>()
                .eq(OfflineCashRow::getTerminalNo, terminal)
                .eq(OfflineCashRow::getBizDate, day));
        BigDecimal sum = today.stream().map(OfflineCashRow::getAmountYuan).reduce(BigDecimal.ZERO, BigDecimal::add);
        // With the defaults 50 and 5000: 4900 already taken today plus 100 gives 5000 and is
        // accepted, plus 150 gives 5050 and is rejected; once 50 rows exist, any further receipt
        // is refused.
        if (today.size() >= maxCount || sum.add(amount).compareTo(maxAmount) > 0) {
            throw new BizException(6036, "离线额度用尽"); // 超出当日次数或金额上限
        }
        OfflineCashRow row = new OfflineCashRow();
        // tenantId is always 0 for rows written here.
        row.setTenantId(0L);
        row.setTerminalNo(terminal);
        row.setIdempotencyKey(idem);
        row.setAmountYuan(amount);
        row.setBizDate(day);
        row.setCreatedAt(LocalDateTime.now());
        mapper.insert(row);
        return row;
    }
}
