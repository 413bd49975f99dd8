// Stand-in for the Chartboost SDK's delegate type (the app passes null).
package com.chartboost.sdk;

public interface ChartboostDelegate {
}
