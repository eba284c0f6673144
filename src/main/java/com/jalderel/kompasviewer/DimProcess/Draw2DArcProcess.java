/*
 * Declares a BaseProcess subclass with no members of its own.
 */
package com.jalderel.kompasviewer.DimProcess;

public class Draw2DArcProcess extends BaseProcess {}
