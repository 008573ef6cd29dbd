// Stand-in for the remote logger's client (see README), under the name BugfenderLogger calls: its log levels.
package e.c.b;

public enum b_2 {
    Debug,
    Info,
    Error,
    Warning
}
