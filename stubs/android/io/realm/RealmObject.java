/*
 * Stand-in for Realm Java's RealmObject (io.realm), whose Android library cannot run on this JVM: the base of a stored
 * row class.
 */
package io.realm;

public abstract class RealmObject {
}
