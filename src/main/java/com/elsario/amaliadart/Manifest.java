/*
 * Holds the package's C2D_MESSAGE permission name as a constant for code.
 */
package com.elsario.amaliadart;

public final class Manifest {
public static final class permission {
public static final String C2D_MESSAGE="com.elsario.amaliadart.permission.C2D_MESSAGE";
}
}
