/*
 * Names the kinds of console command that a handler's cmdType field can hold.
 */
package com.valleto.common.console;

public enum CmdType {

    DEFAULT,STATUS,EXIT, REBOOT, GET, SET, RESET, JOIN, LEAVE, START, STOP,SEND,PRESET,LISTENER,GC,EVENTS

}
