/*
 * Holds read-only uid, name, mobile, password and image strings, compared by value.
 */
package com.solnemex.lastanswer.model

data class LoginResModel(
  val uid : String,
  val name: String,
  val mobile: String,
  val password: String,
  val image: String
)
