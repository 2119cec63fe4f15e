#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied
# (target/aars, target/test-aars) so their classes sit in target/classes and target/test-classes,
# then links the app's resources with theirs through Debian's aapt, which writes the R classes
# (app.fuel.R and every library's R) and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # $1 = folder of .aar files, $2 = where their classes go
  local aar name dir
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-x/$name"
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      (cd "$dir" && jar xf "$OLDPWD/$aar")
      if [ -d "$dir/res" ]; then
        # aapt 1 links against Android 10: drop -v30+ folders, old-style ids, lStar attrs
        find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
        find "$dir/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e '/<attr name="android:lStar"\s*\/>/d' {} +
      fi
      touch "$dir/.done"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$2" && jar xf "$OLDPWD/$jar")
    done
    rm -rf "$2/META-INF/MANIFEST.MF"
  done
}
unpack "$T/aars" "$T/classes"
[ -d "$T/test-aars" ] && unpack "$T/test-aars" "$T/test-classes"

args=() packages=()
for aar in "$T"/aars/*.aar; do
  dir="$T/aar-x/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
  "${args[@]}" --auto-add-overlay --extra-packages "$extra" -I "$FRAMEWORK" -F "$T/resources.ap_"
