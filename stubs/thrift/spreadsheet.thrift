// Stand-in for the spreadsheet model of another product's API: only the type the graph server names
// (StructuredResult.formats, ReportViewFormats.formats); the server itself sets no field of it.
namespace java com.calbetia.frugal.api.spreadsheet

struct Format {
  1: optional string name
}
