/*
 * Declares an empty package-private class with no members.
 */
package com.valtenor.sdk;

class Placeholder {}
