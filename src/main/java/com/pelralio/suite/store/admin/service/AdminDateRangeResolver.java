/*
 * Maps a dashboard period to a half-open UTC window [start, end) and the bucket size used to group
 * its series. Every bound is derived from today's date in UTC rather than the server's zone, so
 * windows are whole UTC days. Periods that include today end at the start of tomorrow, so the
 * current partial day is covered.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.dto.AdminDashboardPeriod;
import com.pelralio.suite.store.admin.dto.AdminDateRange;
import com.pelralio.suite.store.admin.dto.AdminSeriesBucket;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;

public final class AdminDateRangeResolver {

	private AdminDateRangeResolver() {}

	public static AdminDateRange resolve(AdminDashboardPeriod period) {
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		OffsetDateTime start;
		OffsetDateTime end;
		AdminSeriesBucket bucket;
		switch (period) {
			case TODAY -> {
				LocalDate d = today;
				start = d.atStartOfDay().atOffset(ZoneOffset.UTC);
				end = d.plusDays(1).atStartOfDay().atOffset(ZoneOffset.UTC);
				bucket = AdminSeriesBucket.HOUR;
			}
			case YESTERDAY -> {
				LocalDate d = today.minusDays(1);
				start = d.atStartOfDay().atOffset(ZoneOffset.UTC);
				end = d.plusDays(1).atStartOfDay().atOffset(ZoneOffset.UTC);
				bucket = AdminSeriesBucket.HOUR;
			}
			case THIS_WEEK -> {
				LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
				start = monday.atStartOfDay().atOffset(ZoneOffset.UTC);
				// On a Wednesday the window runs from that week's Monday at 00:00 to Thursday at
				// 00:00, which is three days. On a Monday it is just that day.
				end = today.plusDays(1).atStartOfDay().atOffset(ZoneOffset.UTC);
				bucket = AdminSeriesBucket.DAY;
			}
			case LAST_WEEK -> {
				LocalDate thisMonday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
				// The window runs from Monday to Monday with the end excluded. That gives seven
				// full days that stop exactly where THIS_WEEK begins.
				LocalDate lastMonday = thisMonday.minusWeeks(1);
				start = lastMonday.atStartOfDay().atOffset(ZoneOffset.UTC);
				end = thisMonday.atStartOfDay().atOffset(ZoneOffset.UTC);
				bucket = AdminSeriesBucket.DAY;
			}
			case THIS_MONTH -> {
				LocalDate first = today.withDayOfMonth(1);
				start = first.atStartOfDay().atOffset(ZoneOffset.UTC);
				end = today.plusDays(1).atStartOfDay().atOffset(ZoneOffset.UTC);
				bucket = AdminSeriesBucket.DAY;
			}
			case THIS_YEAR -> {
				LocalDate first = today.withDayOfYear(1);
				start = first.atStartOfDay().atOffset(ZoneOffset.UTC);
				end = today.plusDays(1).atStartOfDay().atOffset(ZoneOffset.UTC);
				bucket = AdminSeriesBucket.MONTH;
			}
			case LAST_30_MONTHS -> {
				// Going back 29 months and snapping to day 1 yields the current month plus 29
				// earlier ones, which is 30 monthly buckets. The first bucket always starts on the
				// 1st, even when today is mid-month.
				LocalDate first = today.minusMonths(29).withDayOfMonth(1);
				start = first.atStartOfDay().atOffset(ZoneOffset.UTC);
				end = today.plusDays(1).atStartOfDay().atOffset(ZoneOffset.UTC);
				bucket = AdminSeriesBucket.MONTH;
			}
			// This is reached for any period constant not listed above; a null period instead
			// throws NullPointerException from the switch itself.
			default -> throw new IllegalStateException("Période non gérée: " + period);
		}
		return new AdminDateRange(period, period.getLabel(), start, end, bucket);
	}
}
