/*
 * When y.access$14800 accepts the stored activity, ﻐ posts a y$6$2 through p.ﾒ and may pass the
 * activity back to the outer ﾇ.
 */
package com.ironsource.adqualitysdk.sdk.tracking;

import android.app.Activity;

final class y$6
  extends iu
{
  final y this$0;
  final Activity val$ﻛ;

  y$6(y outer, Activity activity)
  {
    super();
    this$0 = outer;
    val$ﻛ = activity;
  }
  
  @Override
  public final void ﻐ()
  {
    if (y.access$14800(this$0, val$ﻛ))
    {
      p.ﾒ(new y$6$2(this));
      // The outer ﾇ runs only when all three checks hold, the last being that the activity is
      // finishing.
      if ((y.access$15000(this$0)) && (!y.access$7800(this$0)) && (val$ﻛ.isFinishing())) {
        this$0.ﾇ(val$ﻛ);
      }
    }
  }
}
