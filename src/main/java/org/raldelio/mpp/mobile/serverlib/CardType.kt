/*
 * Lists card types, each with a fixed daptcId. The ids are not in declaration order, and some
 * numbers are skipped.
 */
package org.raldelio.mpp.mobile.serverlib

enum class CardType(val daptcId: Int) {
    AdultPersonal(1),
    AdultFlex(7),
    AdultAnonymous(8),
    ChildPersonal(2),
    ChildFlex(9),
    ChildAnonymous(10),
    SeniorPersonal(4),
    YoungPersonal(5),
    BicycleFlex(3),
    BicyclePersonal(13),
    DogFlex(6),
    DogPersonal(14),
    HandicapPersonal(18)
}
