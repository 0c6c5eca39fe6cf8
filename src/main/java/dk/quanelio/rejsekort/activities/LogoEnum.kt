/*
 * Four logo kinds, used as enum constants.
 */
package dk.quanelio.rejsekort.activities

enum class LogoEnum {
    dsb,
    stog,
    m1m2,
    m3m4
}
