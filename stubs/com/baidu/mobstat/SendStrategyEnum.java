// Stand-in for the Baidu statistics SDK's send strategy.
package com.baidu.mobstat;

public enum SendStrategyEnum { SET_TIME_INTERVAL }
