// Stand-in for the Flutter embedding's host interface; it has no members.
package ui;

public interface Host {}
