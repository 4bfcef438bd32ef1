package com.zenvavan.glocomgo.pw.model;

/**
 * Common type of the entries of the calls list: live calls, conferences and section headers.
 */
public abstract class AbstractCall {
}
