/*
 * Declares an empty public class with no fields or methods.
 */
package com.velvito.Shiritori;

public class DsnscountThread {
}
