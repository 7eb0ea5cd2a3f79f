/*
 * Stand-in for the analytics SDK's crash argument (outside code that no registry serves); only used as a type.
 */
package com.taobao.statistic;

public class Arg {
}
