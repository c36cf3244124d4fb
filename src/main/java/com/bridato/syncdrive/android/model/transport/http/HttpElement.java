/*
 * Holds one name and value pair for request building, with no setters. The value may be any object
 * and is read through toString.
 */
package com.bridato.syncdrive.android.model.transport.http;

public class HttpElement {
  
  private String name;
  private Object value;

  public HttpElement (String name, Object value) {
    this.name=name;
    this.value=value;
  }

  public final String getName() {
    return name;
  }

  public final Object getValue() {
    return value;
  }
  
  /**
   * Get the value as a string with removed "[" and "]" chars
   * @return The trimmed string 
   */
  public final String getTrimmedValue() {
     // The value must be non-null, since toString is called on it. For "[a,b]" the leading bracket
     // is cut, leaving "a,b]". The end index, the original length 5 minus 2, then cuts the last
     // bracket to give "a,b".
     String trimmedValue = new String(value.toString());      
      
     if (trimmedValue.startsWith("[")) {
         trimmedValue = trimmedValue.substring(1);
     }
       
     if (trimmedValue.endsWith("]")) {
         trimmedValue = trimmedValue.substring(0,value.toString().length()-2);
     }
      
     return trimmedValue;        
  }

}
