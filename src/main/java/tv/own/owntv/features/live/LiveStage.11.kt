package tv.own.owntv.features.live
