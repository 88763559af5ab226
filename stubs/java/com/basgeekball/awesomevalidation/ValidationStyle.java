// Stand-in for AwesomeValidation's ValidationStyle (com.basgeekball.awesomevalidation), which no
// registry serves here: BASIC, the one style the app uses, shows the error on the field itself.
package com.basgeekball.awesomevalidation;

public enum ValidationStyle {
    BASIC
}
