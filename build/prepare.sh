#!/usr/bin/env bash
# Build step run by Maven (generate-sources): copies the sources that are in the build, puts the AARs'
# classes on the class path and links every resource with Debian's aapt, which writes all R classes.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
cd "$root"

# 1. src/main/java less the files named in build/excluded-sources.txt
rm -rf "$target/included-sources"
cp -r src/main/java "$target/included-sources"
{ grep -v '^\s*\(#\|$\)' build/excluded-sources.txt || true; } | while read -r f; do rm -f "$target/included-sources/$f"; done

# 2. the AARs: classes onto the class path, resources and packages for aapt
mkdir -p "$target/classes" "$target/test-classes"
res_args=()
packages=()
for file in "$target"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  aar=$target/aars/$name
  if [ ! -d "$aar" ] || [ "$file" -nt "$aar" ]; then
    rm -rf "$aar"; mkdir -p "$aar"; (cd "$aar" && unzip -qo "$file")
  fi
  if [ -f "$aar/classes.jar" ]; then
    dest=$target/classes
    [ "$name" = monitor ] && dest=$target/test-classes
    (cd "$dest" && unzip -qo "$aar/classes.jar")
  fi
  [ "$name" = monitor ] && continue
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # aapt v1 rejects bare <id name="x"/> items in values
    find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$aar/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
# R packages the code imports besides the app's own
packages+=(com.lorvalor.rainbow.amazon.onboarding com.evrerel.flagship.features.posttv com.evrerel.flagship.features.audio
  com.evrerel.mediaplayer com.lorvalor.android.gdpr com.lorvalor.android.paywall com.lorvalor.flowout)

# 3. one aapt call for the app and every AAR
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
# the first commit ships these R classes itself
rm -f "$gen"/com/elberen/ad/module/R.java "$gen"/com/elberen/airship/R.java "$gen"/com/lorvalor/android/recirculation/R.java
