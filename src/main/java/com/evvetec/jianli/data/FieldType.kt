/*
 * Lists the input kinds a form Field can take; Field defaults to TEXT.
 */
package com.evvetec.jianli.data

enum class FieldType { TEXT, MULTI, DATE, TIME, NUMBER, SELECT }
