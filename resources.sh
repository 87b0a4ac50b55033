#!/bin/bash
# Run by Maven: copies the libraries of libs.txt, unpacks their classes and builds the resources with
# Debian's aapt (target/resources.ap_ for Robolectric, and the libraries' R classes).
set -e
shopt -s nullglob
mkdir -p "$(dirname "$0")/target" && cd "$(dirname "$0")/target"
if [ ../libs.txt -nt libs/.copied ]; then
  items=$(grep -v '^#' ../libs.txt | while IFS=: read -r g a v t; do
    [ -z "$a" ] && scope=$g && continue
    echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type><outputDirectory>libs/$scope</outputDirectory></artifactItem>"
  done)
  cat > libs.pom <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>libs</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>
<configuration><artifactItems>$items</artifactItems></configuration></plugin></plugins></build></project>
POM
  rm -rf libs
  mvn -B -q -f libs.pom dependency:copy
  touch libs/.copied
fi
res=() pkgs=()
for scope in main test; do
  out=$([ $scope = main ] && echo classes || echo test-classes)
  mkdir -p $out
  for f in libs/$scope/*.jar; do unzip -qo "$f" -d $out; done
  for f in libs/$scope/*.aar; do
    d=aar/$scope/$(basename "$f" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    [ $scope = main ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    # aapt1 rejects <id name="x"/> and the API 31 attribute android:lStar.
    grep -rlE '<id name=|android:lStar' "$d/res" | xargs -r sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
    res+=(-S "$d/res")
  done
done
mkdir -p gen
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J gen -F resources.ap_
# The app's own R.java is kept in src/main/java; its ids are pinned by res/values/public.xml.
rm gen/com/cyvaren/R.java
javac -nowarn -d classes $(find gen -name R.java)
