// Stand-ins for the landing-page activities that the Pangle (CSJ) ad SDK declares: plain activities, so that
// the code that names them runs.
package com.bytedance.sdk.openadsdk.stub.activity

import android.app.Activity

class Stub_Activity : Activity()
class Stub_SingleTask_Activity : Activity()
class Stub_SingleTask_Activity_T : Activity()
class Stub_Standard_Activity : Activity()
class Stub_Standard_Activity_T : Activity()
class Stub_Standard_Landscape_Activity : Activity()
class Stub_Standard_Portrait_Activity : Activity()
