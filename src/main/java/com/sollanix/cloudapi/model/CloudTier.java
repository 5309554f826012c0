/*
 * Declares an empty type with only the implicit no-argument constructor.
 */
package com.sollanix.cloudapi.model;

public class CloudTier {
}
