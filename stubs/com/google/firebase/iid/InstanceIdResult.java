// Stand-in for Firebase Instance ID's InstanceIdResult (needs the project's server keys,
// which are not made): the caller only checks that the task succeeded.
package com.google.firebase.iid;

public class InstanceIdResult {
}
