#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied to
# target/aars, puts their classes into target/classes, and compiles src/main/res with Debian's aapt
# into target/resources.ap_ and the R classes of the app and of the library packages the code imports.
# Usage: build/aapt.sh <project dir> <target dir> <generated sources dir>
set -euo pipefail
base=$1 target=$2 gen=$3
app=pl.com.norveno.android.apps.mlaspro
libs="pl.com.norveno.android.libs.mlas pl.com.norveno.android.libs.mlasextension pl.com.norveno.android.libs \
pl.com.norveno.android.libs.rtk pl.com.norveno.android.libs.gps pl.com.norveno.android.libs.commons \
pl.com.norveno.android.libs.applicenseclient"

mkdir -p "$target/aar" "$target/classes/com/android/tools" "$gen"
res_args=() packages=()
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar) dir="$target/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' || [ $? = 11 ]
    done
    touch "$dir"
  fi
  # androidx.core's attrs clash with support-compat's; the code takes only FileProvider (no resources) from it
  [ "$name" = androidx.core.core ] && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(echo $libs "${packages[@]}" | tr ' ' ':')
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"

# Robolectric reads the manifest and the resource table through this file on the class path
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app
PROPS
