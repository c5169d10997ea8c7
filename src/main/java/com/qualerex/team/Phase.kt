/*
 * Names the session states; messaging resumes on start only in Ready.
 */
package com.qualerex.team

enum class Phase {
  SignIn,
  Locked,
  Ready,
}
