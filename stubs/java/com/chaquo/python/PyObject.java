/* Stand-in for Chaquopy's PyObject: a module of the python3 run by Python, or a value it returned. */
package com.chaquo.python;

public class PyObject {
  private final Python python; private final String module; private final Object value;
  PyObject(Python python, String module, Object value) { this.python = python; this.module = module; this.value = value; }
  public PyObject callAttr(String name, Object... args) { return new PyObject(python, null, python.call(module, name, args)); }
  public boolean toBoolean() { return Boolean.TRUE.equals(value); }
  @Override public String toString() { return value == null ? "None" : value.toString(); }
}
