/*
 * Dispatches an administrative command line: help, history commands forwarded to
 * ExecutionHistoryAdmin with a renamed subcommand, and credential commands passed whole to
 * CredentialAdmin.
 */
package dacp

import dacp.union.CredentialAdmin
import xstream.engine.ExecutionHistoryAdmin

object Admin {
  /**
   * Every command name this entry point accepts, history names added to the credential set.
   */
  val commands = CredentialAdmin.commands ++ Set("list-history", "get-history")

  def run(program: String, args: Array[String]): Unit = {
    val usage =
      s"""$program create-account DIRECTORY --subject NAME [--role reader|runner] [--expires-in SECONDS]
$program create-token DIRECTORY --subject NAME [--expires-in SECONDS]
$program grant-union DIRECTORY --subject NAME --union-id ID --fingerprint SHA256 [--expires-in SECONDS]
$program list-credentials DIRECTORY
$program revoke-credential|rotate-credential DIRECTORY CREDENTIAL_ID
$program list-subjects DIRECTORY
$program set-roles DIRECTORY SUBJECT reader|runner|none
$program presign-get DIRECTORY ACCESS_KEY HTTPS_OBJECT_URL [SECONDS]
$program list-history DIRECTORY [OFFSET LIMIT]
$program get-history DIRECTORY RECORD_ID"""
    // No arguments or a lone --help print usage; anything unmatched throws with the usage text as
    // its message.
    args.toList match {
      case Nil | List("--help") => println(usage)
      case "list-history" :: rest =>
        // The prefix is swapped, so list-history DIR 0 10 reaches the history tool as list DIR 0
        // 10.
        ExecutionHistoryAdmin.main(Array("list") ++ rest)
      case "get-history" :: rest =>
        ExecutionHistoryAdmin.main(Array("get") ++ rest)
      // The original array, command name included, is forwarded unchanged.
      case command :: _ if CredentialAdmin.commands(command) => CredentialAdmin.main(args)
      case _ => throw new IllegalArgumentException(usage)
    }
  }

  /**
   * The program name only appears in the usage text.
   */
  def main(args: Array[String]): Unit = run("dacp-admin", args)
}
