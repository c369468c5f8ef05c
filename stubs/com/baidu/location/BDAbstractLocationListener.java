// Stand-in for the Baidu location SDK's listener type; the stand-in service never produces a fix.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
}
