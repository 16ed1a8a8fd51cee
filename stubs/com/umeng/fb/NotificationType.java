/*
 * Stand-in for Umeng's feedback service: how a reply would be announced.
 */
package com.umeng.fb;

public enum NotificationType {
	AlertDialog
}
