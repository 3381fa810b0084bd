' Encrypts the files of a folder with CryptoARM (Trusted Desktop) and the named profile, which
' holds the certificates and settings of the encryption.
' Usage: cscript.exe tdhelper.vbs <in folder> <out folder> <profile> E
' Each file <name> of the in folder is written to <out folder>\<name>.enc; exit code 0 on success.
Option Explicit

Dim args, fso, shell, inFolder, outFolder, profile, mode, file, target, rc
Set args = WScript.Arguments
If args.Count <> 4 Then
    WScript.StdErr.WriteLine "Usage: tdhelper.vbs <in folder> <out folder> <profile> E"
    WScript.Quit 2
End If
inFolder = args(0)
outFolder = args(1)
profile = args(2)
mode = UCase(args(3))
If mode <> "E" Then
    WScript.StdErr.WriteLine "Unknown mode " & mode
    WScript.Quit 2
End If

Set fso = CreateObject("Scripting.FileSystemObject")
Set shell = CreateObject("WScript.Shell")
For Each file In fso.GetFolder(inFolder).Files
    target = fso.BuildPath(outFolder, file.Name & ".enc")
    rc = shell.Run("cryptoarm.exe -encrypt -profile """ & profile & """ -in """ & file.Path & """ -out """ & target & """", 0, True)
    If rc <> 0 Or Not fso.FileExists(target) Then
        WScript.StdErr.WriteLine "CryptoARM could not encrypt " & file.Path & " (" & rc & ")"
        WScript.Quit 1
    End If
Next
WScript.Quit 0
