package com.qualerex.team

/** Asks the user to prove it is them (biometric or screen lock); [done] gets the answer. */
fun interface Auth {
  fun authenticate(title: String, done: (Boolean) -> Unit)
}
