/*
 * Part of the replacement for SAP's JCo 2 client library (see JCO.java): the description of a
 * function module, from which calls of it are made.
 */
package com.sap.mw.jco;

public interface IFunctionTemplate {

    JCO.Function getFunction();
}
