#!/usr/bin/env bash
# Links the app's resources with those of its AARs through Debian's aapt (Maven has no AAR support):
# unpacks each AAR copied by maven-dependency-plugin, puts its classes on the class path, writes
# the library packages' R classes and target/resources.ap_ (read by Robolectric). The app's own R
# is the committed src/main/java/com/evvetec/jianli/R.java, whose ids res/values/public.xml pins.
set -euo pipefail
target=$1 framework=$2
aar=$target/aar gen=$target/generated-sources/r
rm -rf "$aar/x" "$gen"; mkdir -p "$aar/x" "$gen" "$target/classes" "$target/test-classes"
res=() pkgs=()
for scope in main test; do
  classes=$target/classes; [ $scope = test ] && classes=$target/test-classes
  for f in "$aar/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d=$aar/x/$(basename "$f" .aar); mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes" -x META-INF/MANIFEST.MF
    [ $scope = main ] && [ -d "$d/res" ] || continue
    # aapt1 wants <item type="id"> where newer AARs write <id>.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
rm -f "$gen/com/evvetec/jianli/R.java"
