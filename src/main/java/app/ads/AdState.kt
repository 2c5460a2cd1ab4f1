/*
 * Five states for an ad's load and display lifecycle; no transitions are defined here.
 */
package app.ads

enum class AdState {
    IDLE,
    LOADING,
    READY,
    COMPLETED,
    FAILED
}
