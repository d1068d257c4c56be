/*
 * Holds read-only name, mobile and password strings; equality compares all three values.
 */
package com.solnemex.lastanswer.model

data class LoginModel(
 val name : String,
 val mobile : String,
 val password : String
)
