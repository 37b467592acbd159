/*
 * Declares an empty public class with no fields or methods.
 */
package com.calbetia.graph.util;

public class DataMigration
{
}
