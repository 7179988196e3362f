/*
 * MyBatis-Plus mapper giving OfflineCashService its select and insert operations on
 * OfflineCashRow.
 */
package com.telnelin.runtime.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.runtime.entity.OfflineCashRow;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OfflineCashMapper extends BaseMapper<OfflineCashRow> {}
