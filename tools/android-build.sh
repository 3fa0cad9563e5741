#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (pom.xml): puts the classes of every AAR on the class path
# (main AARs into target/classes, test-only ones into target/test-classes), links the app's resources
# with those of the AARs through aapt into R.java and target/android/resources.ap_, and writes the
# file through which Robolectric finds the manifest and the linked resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aars $T/android $T/generated-sources/r

main=$(tr ':' '\n' < $T/aar-main.txt | grep . || true)
test=$(tr ':' '\n' < $T/aar-test.txt | grep . || true)

res_args=() packages=()
aardir() { echo "$T/aars/$(basename "$(dirname "$(dirname "$(dirname "$1")")")")-$(basename "$1" .aar)"; }
unpack() { # aar, classes dir
  local aar=$1 dest=$2 dir; dir=$(aardir "$1")
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -x "META-INF/*" -d "$dest" 2>/dev/null || true; }
    done
    if [ -d "$dir/res/values" ]; then # aapt 1 reads neither <id name=".."/> nor redeclared android: attrs with a format
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g' "$dir"/res/values*/*.xml
    fi
    # aapt 1 reads a layout's @id/x only after the @+id/x that defines it
    compgen -G "$dir/res/layout*/*.xml" >/dev/null && sed -i 's#"@id/#"@+id/#g' "$dir"/res/layout*/*.xml
    touch "$dir/.done"
  fi
}
for aar in $main; do
  unpack "$aar" $T/classes
  dir=$(aardir "$aar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -nE 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $test; do
  grep -qxF "$aar" <<< "$main" || unpack "$aar" $T/test-classes
done

# The bundled SDKs under src/main/java that read their resources through an R of their own package.
packages+=(com.zennenix.sdk com.zennenix.sdk.core net.torrerio.sdk com.seltetro.sdk com.ralrolor.mobihelp)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" "${assets[@]}" -I $FRAMEWORK \
  -J $T/generated-sources/r --extra-packages "$extra" \
  --output-text-symbols $T/android -F $T/android/resources.ap_

# The app's Manifest class is in the tree (src/main/java/com/pelsalia/kaavefali/Manifest.java).
rm -f $T/generated-sources/r/com/pelsalia/kaavefali/Manifest.java

# BuildConfig, as the Android build generates it; API_URL (pom.xml's api.url) is where the backend is reached,
# BRANCH_URL (pom.xml's branch.url) where Branch's server is.
# GULUMSER_URL (pom.xml's gulumser.url) where GulumserUtils reaches the smile service.
cat > $T/generated-sources/r/com/pelsalia/kaavefali/BuildConfig.java <<JAVA
package com.pelsalia.kaavefali;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String[] API_URLS = { "${API_URL:-http://127.0.0.1:8099/}" };
  public static final String GULUMSER_URL = "${GULUMSER_URL:-http://127.0.0.1:8101/}";
  public static final String BRANCH_URL = "${BRANCH_URL:-https://127.0.0.1:8102/}";
}
JAVA

# The Zennenix SDK's own BuildConfig; ZENNENIX_URL (pom.xml's zennenix.url) is where its server is reached.
cat > $T/generated-sources/r/com/zennenix/sdk/core/BuildConfig.java <<JAVA
package com.zennenix.sdk.core;

public final class BuildConfig {
  public static final String BASE_URL = "${ZENNENIX_URL:-http://127.0.0.1:8104/}";
}
JAVA

# The mediation SDK's BuildConfig; MEDIATION_URL (pom.xml's mediation.url) is where its arms and country services are reached.
mkdir -p $T/generated-sources/r/com/jaltanex/mediation
cat > $T/generated-sources/r/com/jaltanex/mediation/BuildConfig.java <<JAVA
package com.jaltanex.mediation;

public final class BuildConfig {
  public static final String MEDIATION_URL = "${MEDIATION_URL:-http://127.0.0.1:8103/}";
}
JAVA

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=com.pelsalia.kaavefali
PROPS
