/*
 * Empty abstract base class; it declares no members or behavior.
 */
package com.ss.ttuploader;

public abstract class AbstractListenner {
}
