/*
 * Log levels; EPxLogCount's ordinal, 4, counts the levels before it.
 */
package com.rallaria.gamelet.api;

//log
enum EPxLogLevel {
	EPxLogLog,
	EPxLogWarn,
	EPxLogError,
	EPxLogDebug,
	EPxLogCount,
}
