package com.bririvik.sdk2;

/**
 * Marks the classes whose names and members must survive obfuscation, since games call them.
 */
public interface DontProguard
{
}
