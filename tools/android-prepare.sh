#!/usr/bin/env bash
# Called by Maven (initialize): Maven cannot put AARs or apklibs on a class path,
# so this unpacks them, runs aapt over the app's and the libraries' resources (R + the
# resource apk Robolectric reads), and builds the stand-in server with its TLS key.
set -euo pipefail
T=$1; PASS=$2
LIBS=$T/android-libs
mkdir -p "$T/classes" "$T/test-aar-classes" "$T/aar" "$T/apklib" "$T/generated-sources/r"

res=(-S src/main/res); pkgs=()
for aar in "$LIBS"/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  out=$T/classes
  case $name in androidx.test*) out=$T/test-aar-classes;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
  done
  case $name in androidx.test*) continue;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

# PullToRefresh: an apklib (sources + res); its WebView classes and extras/ are left out
for apklib in "$LIBS"/*.apklib; do
  dir=$T/apklib/$(basename "$apklib" .apklib)
  [ -d "$dir" ] || unzip -q -o "$apklib" -d "$dir"
  rm -rf "$T/pulltorefresh-src"; cp -r "$dir/src" "$T/pulltorefresh-src"
  find "$T/pulltorefresh-src" \( -path '*/extras/*' -o -name 'PullToRefreshWebView*.java' \) -delete
  # as served, setRefreshing() shows the spinner and calls no listener, while the app's lists
  # load their first page through it: call the listener there as a finished pull does
  perl -0pi -e 's/(setState\(State\.MANUAL_REFRESHING, doScroll\);)/$1
			if (null != mOnRefreshListener) {
				mOnRefreshListener.onRefresh(this);
			} else if (null != mOnRefreshListener2) {
				if (mCurrentMode == Mode.PULL_FROM_END) {
					mOnRefreshListener2.onPullUpToRefresh(this);
				} else {
					mOnRefreshListener2.onPullDownToRefresh(this);
				}
			}/' "$T/pulltorefresh-src/com/handmark/pulltorefresh/library/PullToRefreshBase.java"
  res+=(-S "$dir/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/dkb.ap_" "${res[@]}" --extra-packages "$extra"

# stand-in server: a self-signed key for the app's hosts (all https), a trust store for the app's JVM
tls=$T/stub-tls
san=dns:api.example,dns:api.service.example,dns:article.example,dns:help.example,dns:punch-service.example
san=$san,dns:updates.example,dns:www.api-host.example,dns:www.api.example,dns:www.app-server.example
san=$san,dns:www.app.example,dns:www.appserver.example,dns:www.articles.example,dns:www.checkin.example
san=$san,dns:www.clock-server.example,dns:www.dkb-api.example,dns:www.lottery.example,dns:www.promo.example
san=$san,dns:www.punch-service.example,dns:www.punch.example,dns:www.roomapp.example,dns:www.roomsvc.example
san=$san,dns:www.server.example,dns:www.service.example,dns:www.shop-api.example,dns:www.site.example
if [ ! -f "$tls/trust.p12" ]; then
  mkdir -p "$tls"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$tls/server.p12" -storepass "$PASS" -dname CN=stub.example \
    -ext SAN=$san >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$tls/server.p12" -storepass "$PASS" -file "$tls/stub.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$tls/stub.cer" -storetype PKCS12 \
    -keystore "$tls/trust.p12" -storepass "$PASS" >/dev/null 2>&1
fi
if [ -d stubs/server/src ]; then
  rm -rf "$T/server-classes"
  javac -nowarn -encoding UTF-8 -d "$T/server-classes" -cp "$T/server-lib/json.jar" $(find stubs/server/src -name '*.java')
fi
