/*
 * Immutable member record; only imageUrl may be null.
 */
package com.jalrilin.ducommcore.model

class GroupMember(val username: String, val displayName: String, val imageUrl: String?)
