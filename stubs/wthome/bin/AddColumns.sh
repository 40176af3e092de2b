#!/bin/sh
# Stand-in for the host server's AddColumns tool (the host program is not rebuilt here):
#   AddColumns.sh -a <type> <Kind>=<n>... [-f] [properties]   adds n standard attribute columns of each kind to the type's table
#   AddColumns.sh -u -s [-D...]                                 brings the schema up to date
# runs the stand-in class wt.tools.sql.AddColumns on the stand-in database.
exec "$(dirname "$0")/windchill" wt.tools.sql.AddColumns "$@"
