/*
 * A mutable event object that carries one UserOption, EDIT by default.
 */
package com.fenbetia.earstick.bean.event

class OptionFile {
    var event = UserOption.EDIT
}
