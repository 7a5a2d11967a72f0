// Stand-ins for the landing-page and video activities that the GDT ad SDK declares: plain activities, so that
// the code that names them runs.
package com.qq.e.ads

import android.app.Activity

class ADActivity : Activity()
class PortraitADActivity : Activity()
class LandscapeADActivity : Activity()
class RewardvideoPortraitADActivity : Activity()
class RewardvideoLandscapeADActivity : Activity()
