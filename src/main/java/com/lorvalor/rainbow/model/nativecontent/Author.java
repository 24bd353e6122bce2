/*
 * Plain holder for an author's name and email in public mutable fields.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class Author {

    public String name;
    public String email;

}
