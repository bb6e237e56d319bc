#!/bin/sh
# Made the operators' tower files that the tower-file stand-in (stubs/stubs/TowerFileServer.java)
# serves: stubs/tower/<mcc>_<mnc>.db, table celldb, from the cells of stubs/cells.csv listed before
# 2026-06 (the files are older than the online lookup's data). Run once from the project folder.
set -e
mkdir -p stubs/tower
for op in $(grep -v '^#' stubs/cells.csv | cut -d, -f1,2 | sort -u); do
  f=stubs/tower/$(echo $op | tr , _).db; rm -f $f
  sqlite3 $f "create table celldb (lac INTEGER, cid INTEGER, lat REAL, lon REAL);"
  grep "^$op," stubs/cells.csv | awk -F, '$8 < "2026-06" {print $3","$4","$5","$6}' > /tmp/cells.$$
  sqlite3 $f ".mode csv" ".import /tmp/cells.$$ celldb"
  rm /tmp/cells.$$
done
