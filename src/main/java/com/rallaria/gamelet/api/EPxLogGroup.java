package com.rallaria.gamelet.api;

enum EPxLogGroup {
	EPxLogGroupCore,
	EPxLogGroupScript, ///< script call
	EPxLogGroupEmbedded, ///< embedded api
	/**
	 * Not a real group; its ordinal, 3, is the number of groups.
	 */
	EPxLogGroupCount,
}
