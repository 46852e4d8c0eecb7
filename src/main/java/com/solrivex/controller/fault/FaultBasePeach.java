/*
 * Declares an empty abstract class; it has no members and cannot be instantiated.
 */
package com.solrivex.controller.fault;

public abstract class FaultBasePeach {}
